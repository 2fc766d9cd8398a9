/*
 * Checks how GeodeticMessenger turns a geodetic bin-tree XML response into a list of geodetic
 * entities. Each test passes an XML string to RestApi.processResponse, casts the parsed result to
 * Bins, runs extractBinNames on it, and asserts on the returned entities: keys, block type,
 * geodetic position, Cartesian point and point-intersect flag. Every test body sits in an
 * anonymous CacheTemplate whose execute override takes its context from the bootstrap, and
 * initAndExecute is called once the template is built. The rail test first seeds the context with
 * a rail car, an RMG logged in through XML RDT messages, container positions and work
 * instructions, then runs four response checks in a fixed order. The instance fields at the end
 * hold the container and work-instruction keys that this seeding uses.
 */
package com.talbero.ecn4.geodetic;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.geodetic.api.IGeodeticEntity;
import com.talbero.ecn4.geodetic.api.IGeodeticPosition;
import com.talbero.ecn4.geodetic.impl.GeodeticMessenger;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.rest.beans.Bins;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.restapi.RestApi;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.intellij.lang.annotations.Language;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RestApiSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  // Covers a single stack that carries both name and altName. The test expects name to become the
  // entity key and altName the secondary key: name 291A07 and altName 291A08 give key 291A07 and
  // secondary key 291A08.
  @Test
  public void testRestApi() {
    // The assertions live in the execute override, and the template is started by initAndExecute
    // after it has been built.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        // The same context is passed to both the response parser and the messenger.
        IEcn4Context context = inBootstrap.getContext();
        // The model, block, section and stack bins are nested. The stack's name and altName differ
        // on purpose (291A07 and 291A08) so the two key assertions can tell them apart. The
        // section repeats 291A in both attributes.
        String response = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><bins radiusCm='60'>" +
                "    <model orientationDeg='0.0' longDeg='-122.27216' latDeg='37.80199' pointIntersects='true' " +
                "          polygon='POLYGON ((0 0, 40000 0, 40000 3320000, 0 3320000, 0 0))' binType='Model' name='AGW' gkey='2264015'>" +
                "        <block pointIntersects='true' polygon='POLYGON ((0 320000, 40000 320000, 40000 360000, 0 360000, 0 320000))' binType='Block' name='AF' " +
                "              gkey='2264083' blockType='Straddle'>" +
                "            <section pointIntersects='true' polygon='POLYGON ((0 333420, 3904 333420, 3904 334030, 0 334030, 0 333420))' binType='Section' " +
                "                     altName='291A' name='291A' gkey='2264666'>" +
                "                <stack pointIntersects='true' polygon='POLYGON ((1464 333420, 1708 333420, 1708 334030, 1464 334030, 1464 333420))' binType='Stack' " +
                "                      altName='291A08' name='291A07' gkey='2271136'/>" +
                "            </section>" +
                "        </block>" +
                "    </model>" +
                "    <anchorPoint longDeg='-122.27197948342967' latDeg='37.83200256775844'/>" +
                "</bins>";
        // A fresh messenger is built for each test from the Admin string and the test context.
        GeodeticMessenger messenger = new GeodeticMessenger("Admin", context);
        // The first argument names the package of the imported Bins class. The parsed result is
        // cast to Bins, which matches the <bins> root element of the response.
        Bins binTree = (Bins) RestApi.processResponse(
                "com.talbero.ecn4.rest.beans",
                response,
                context);
        // The test relies on the stack entity being at index 0. On an empty result, List.get(0)
        // throws IndexOutOfBoundsException before any assertion runs.
        List<IGeodeticEntity> geodeticEntities = messenger.extractBinNames(binTree);
        IGeodeticEntity geodeticEntity =  geodeticEntities.get(0);
        // The assertion messages keep their 20 and 40 foot wording. What they actually check is
        // name mapping to getEntityKey and altName mapping to getEntitySecondaryKey.
        assertEquals("Unable to resolve 20 Feet slot from Geo Location", "291A07",
                geodeticEntity.getEntityKey());
        assertEquals("Unable to resolve 40 Feet slot from Geo Location", "291A08",
                geodeticEntity.getEntitySecondaryKey());
      }
    };
    // Starts the template built above with TestConfiguration.DEFAULT.
    template.initAndExecute();
  }

  // Covers three stacks, none with a usable key: one has name='' and no altName, one has
  // altName='' and no name, and one has neither. The section named 291A is in the tree too. The
  // test still expects an empty list, so neither empty strings nor a section name may produce an
  // entity.
  @Test
  public void testRestApiNoName() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // The three stacks share the same gkey and polygon and differ only in which name
        // attributes they carry.
        String response = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><bins radiusCm='60'>" +
                "    <model orientationDeg='0.0' longDeg='-122.27216' latDeg='37.80199' pointIntersects='true' " +
                "          polygon='POLYGON ((0 0, 40000 0, 40000 3320000, 0 3320000, 0 0))' binType='Model' name='AGW' gkey='2264015'>" +
                "        <block pointIntersects='true' polygon='POLYGON ((0 320000, 40000 320000, 40000 360000, 0 360000, 0 320000))' binType='Block' name='AF' " +
                "              gkey='2264083' blockType='Straddle'>" +
                "            <section pointIntersects='true' polygon='POLYGON ((0 333420, 3904 333420, 3904 334030, 0 334030, 0 333420))' binType='Section' " +
                "                     name='291A' gkey='2264666'>" +
                "                <stack pointIntersects='true' polygon='POLYGON ((1464 333420, 1708 333420, 1708 334030, 1464 334030, 1464 333420))' binType='Stack' " +
                "                      name='' gkey='2271136'/>" +
                "                <stack pointIntersects='true' polygon='POLYGON ((1464 333420, 1708 333420, 1708 334030, 1464 334030, 1464 333420))' binType='Stack' " +
                "                      altName='' gkey='2271136'/>" +
                "                <stack pointIntersects='true' polygon='POLYGON ((1464 333420, 1708 333420, 1708 334030, 1464 334030, 1464 333420))' binType='Stack' " +
                "                      gkey='2271136'/>" +
                "            </section>" +
                "        </block>" +
                "    </model>" +
                "    <anchorPoint longDeg='-122.27197948342967' latDeg='37.83200256775844'/>" +
                "</bins>";
        GeodeticMessenger messenger = new GeodeticMessenger("Admin", context);
        Bins binTree = (Bins) RestApi.processResponse(
                "com.talbero.ecn4.rest.beans",
                response,
                context);
        List<IGeodeticEntity> geodeticEntities = messenger.extractBinNames(binTree);
        // Exactly zero entities are expected, so turning any of these stacks into an entity, even
        // one with a blank key, fails this check.
        assertEquals(0, geodeticEntities.size());
      }
    };
    template.initAndExecute();
  }

  // Covers a rail block response with no XML declaration and no binType or polygon attributes. The
  // stack holds only a name, latitude and longitude, and Cartesian X and Y, and the test expects
  // the position fields to be read from those stack attributes as strings.
  @Test
  public void testRestApiWithRailLoc() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Stack TESTRCAR.1B1 has latDeg 33.74394526102456, longDeg -118.20523062212318, cartesianX
        // 61674.91 and cartesianY 981.35. These exact texts reappear in the assertions below.
        String response = "<bins>\n" +
                "    <model orientationDeg=\"157.47169362448824\" longDeg=\"-118.19910983013384\" latDeg=\"33.746152036332596\" cartesianY=\"-28427.13\" cartesianX=\"738.37\"\n" +
                "           polygon=\"POLYGON ((-74328.93808478797 -87004.23712914107, 75805.67195417311 -87004.23712914107, 75805.67195417311 30149.98316355594, -74328.93808478797 30149.98316355594, -74328.93808478797 -87004.23712914107))\"\n" +
                "           binType=\"Model\" name=\"LBCT\" gkey=\"242165\">\n" +
                "        <block cartesianY=\"974.21\" cartesianX=\"65079.89\" name=\"TESTRCAR\" longDeg=\"-118.20557108291403\" latDeg=\"33.74382851303367\" blockType=\"Rail\">\n" +
                "            <section longDeg=\"-118.20526111880828\" latDeg=\"33.74393480343481\" cartesianY=\"980.71\" cartesianX=\"61979.91\" name=\"TESTRCAR.1\">\n" +
                "                <stack name=\"TESTRCAR.1B1\" longDeg=\"-118.20523062212318\" latDeg=\"33.74394526102456\" cartesianY=\"981.35\" cartesianX=\"61674.91\"/>\n" +
                "            </section>\n" +
                "        </block>\n" +
                "    </model>\n" +
                "    <anchorPoint longDeg=\"-118.20458681462432\" latDeg=\"33.73948229375046\" cartesianY=\"49101.4\" cartesianX=\"75190.37\"/>\n" +
                "</bins>";
        GeodeticMessenger messenger = new GeodeticMessenger("Admin", context);
        Bins binTree = (Bins) RestApi.processResponse(
                "com.talbero.ecn4.rest.beans",
                response,
                context);
        List<IGeodeticEntity> geodeticEntities = messenger.extractBinNames(binTree);
        // The single stack is expected at index 0.
        IGeodeticEntity geodeticEntity =  geodeticEntities.get(0);
        assertEquals("Unable to resolve 20 Feet slot from Geo Location", "TESTRCAR.1B1",
                geodeticEntity.getEntityKey());
        // The stack has no altName, so the secondary key is expected to stay null rather than fall
        // back to the name.
        assertNull("40 Feet slot from Geo Location should be null", geodeticEntity.getEntitySecondaryKey());
        // The position object must exist even though the XML carries no height, heading or Z
        // values.
        IGeodeticPosition geodeticPosition = geodeticEntity.getGeodeticPosition();
        assertNotNull(geodeticPosition);
        // Latitude and longitude are compared as strings, so any reformatting of the attribute
        // text, such as rounding or trimming digits, fails these checks.
        assertEquals("33.74394526102456", geodeticPosition.getLatitude());
        assertEquals("-118.20523062212318", geodeticPosition.getLongitude());
        // Height, heading and Z have no attributes in the XML yet are expected as the string 0.0,
        // so absent values must come out as zero text.
        assertEquals("0.0", geodeticPosition.getHeight());
        assertEquals("0.0", geodeticPosition.getHeading());
        // Xcoord and Ycoord must come from the stack's own cartesianX and cartesianY. Using the
        // section's X (61979.91) or the block's X (65079.89) would fail.
        assertEquals("61674.91", geodeticPosition.getXcoord());
        assertEquals("981.35", geodeticPosition.getYcoord());
        assertEquals("0.0", geodeticPosition.getZcoord());
      }
    };
    template.initAndExecute();
  }

  // Uses the same rail tree as testRestApiWithRailLoc, except that the model carries yardOriginID
  // and the stack name has dots after the section part. The test expects the model's origin to
  // reach the stack-level position.
  @Test
  public void testRestApiWithDifferentYardOriginIDForRailPosition() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // yardOriginID='ABB' appears only on the model element. The getOriginID assertion
        // therefore expects the value to be carried down from the top of the tree to the stack.
        String response = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
                "<bins>\n" +
                "    <model orientationDeg=\"157.47169362448824\" longDeg=\"-118.19910983013384\" latDeg=\"33.746152036332596\" cartesianY=\"-28427.13\" cartesianX=\"738.37\"\n" +
                "           polygon=\"POLYGON ((-74328.93808478797 -87004.23712914107, 75805.67195417311 -87004.23712914107, 75805.67195417311 30149.98316355594, -74328.93808478797 30149.98316355594, -74328.93808478797 -87004.23712914107))\"\n" +
                "           binType=\"Model\" name=\"LBCT\" gkey=\"242165\" yardOriginID=\"ABB\">\n" +
                "        <block cartesianY=\"974.21\" cartesianX=\"65079.89\" name=\"TESTRCAR\" longDeg=\"-118.20557108291403\" latDeg=\"33.74382851303367\" blockType=\"Rail\">\n" +
                "            <section longDeg=\"-118.20526111880828\" latDeg=\"33.74393480343481\" cartesianY=\"980.71\" cartesianX=\"61979.91\" name=\"TESTRCAR.1\">\n" +
                "                <stack name=\"TESTRCAR.1.B.1\" longDeg=\"-118.20523062212318\" latDeg=\"33.74394526102456\" cartesianY=\"981.35\" cartesianX=\"61674.91\"/>\n" +
                "            </section>\n" +
                "        </block>\n" +
                "    </model>\n" +
                "    <anchorPoint longDeg=\"-118.20458681462432\" latDeg=\"33.73948229375046\" cartesianY=\"49101.4\" cartesianX=\"75190.37\"/>\n" +
                "</bins>";
        GeodeticMessenger messenger = new GeodeticMessenger("Admin", context);
        Bins binTree = (Bins) RestApi.processResponse(
                "com.talbero.ecn4.rest.beans",
                response,
                context);
        List<IGeodeticEntity> geodeticEntities = messenger.extractBinNames(binTree);
        IGeodeticEntity geodeticEntity =  geodeticEntities.get(0);
        // The dotted name TESTRCAR.1.B.1 must come back unchanged as the entity key, with no
        // splitting on the dots.
        assertEquals("Unable to resolve 20 Feet slot from Geo Location", "TESTRCAR.1.B.1",
                geodeticEntity.getEntityKey());
        IGeodeticPosition geodeticPosition = geodeticEntity.getGeodeticPosition();
        assertNotNull(geodeticPosition);
        assertEquals("33.74394526102456", geodeticPosition.getLatitude());
        assertEquals("-118.20523062212318", geodeticPosition.getLongitude());
        assertEquals("0.0", geodeticPosition.getHeight());
        assertEquals("0.0", geodeticPosition.getHeading());
        assertEquals("61674.91", geodeticPosition.getXcoord());
        assertEquals("981.35", geodeticPosition.getYcoord());
        assertEquals("0.0", geodeticPosition.getZcoord());
        // This is the only origin-ID check in the class, and the response it uses is the only one
        // that sets yardOriginID.
        assertEquals("ABB", geodeticPosition.getOriginID());
      }
    };
    template.initAndExecute();
  }
  
  // Runs three checks in one template run: a stack-level Cartesian point, a childless heap block
  // without pointIntersects, and the same heap block with pointIntersects='true'.
  @Test
  public void testRestApiCartesianPoint() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Each helper builds its own response string and its own messenger from the shared
        // context.
        assertStackCartesianPoint(context);
        assertHeapBlockNoPointIntersect(context);
        assertHeapBlockCartesianPoint(context);
      }

      // Covers a stack with cartesianX 33.33, cartesianY 44.44 and cartesianZ 0.0 under a Straddle
      // block. The entity is expected to report the block's type together with the stack's own
      // point.
      private void assertStackCartesianPoint(IEcn4Context inContext) {
        String response = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><bins radiusCm='1000'>" +
            "    <model orientationDeg='0.0' longDeg='-122.27216' latDeg='37.80199' pointIntersects='true' " +
            "          polygon='POLYGON ((0 0, 40000 0, 40000 3320000, 0 3320000, 0 0))' binType='Model' name='AGW' gkey='2264015'>" +
            "        <block pointIntersects='true' polygon='POLYGON ((0 320000, 40000 320000, 40000 360000, 0 360000, 0 320000))' binType='Block' name='AF' " +
            "              gkey='2264083' blockType='Straddle'>" +
            "            <section pointIntersects='true' polygon='POLYGON ((0 333420, 3904 333420, 3904 334030, 0 334030, 0 333420))' binType='Section' " +
            "                     altName='291A' name='291A' gkey='2264666'>" +
            "                <stack pointIntersects='true' polygon='POLYGON ((1464 333420, 1708 333420, 1708 334030, 1464 334030, 1464 333420))' binType='Stack' " +
            "                      altName='291A07' name='291A07' gkey='2271136' cartesianX='33.33' cartesianY='44.44' cartesianZ='0.0'/>" +
            "            </section>" +
            "        </block>" +
            "    </model>" +
            "    <anchorPoint longDeg='-122.27197948342967' latDeg='37.83200256775844'/>" +
            "</bins>";
        GeodeticMessenger messenger = new GeodeticMessenger("Admin", inContext);
        Bins binTree = (Bins) RestApi.processResponse(
            "com.talbero.ecn4.rest.beans",
            response,
            inContext);
        List<IGeodeticEntity> geodeticEntities = messenger.extractBinNames(binTree);
        IGeodeticEntity geodeticEntity =  geodeticEntities.get(0);
        assertNotNull(geodeticEntity);
        // The stack's name 291A07 is expected as the yard position key.
        String yardPos = geodeticEntity.getEntityKey();
        assertNotNull(yardPos);
        assertEquals("291A07", yardPos);
        // The stack element has no block type, so Straddle must be taken from the enclosing block
        // element.
        String yardBlockType = geodeticEntity.getBlockType();
        assertNotNull(yardBlockType);
        assertEquals("Straddle", yardBlockType);
        Point3D geoPoint = geodeticEntity.getCartesianPoint();
        assertNotNull(geoPoint);
        // The doubles are boxed, so assertEquals compares them with Double.equals, which needs an
        // exact match. The text 33.33 parses to the same double as the literal 33.33, so the check
        // holds.
        assertEquals(Double.valueOf(33.33), Double.valueOf(geoPoint.getX()));
        assertEquals(Double.valueOf(44.44), Double.valueOf(geoPoint.getY()));
        assertEquals(Double.valueOf(0.00), Double.valueOf(geoPoint.getZ()));
        // Expected true, matching pointIntersects='true' on the stack element.
        assertTrue(geodeticEntity.getPointIntersects());
      }

      // Covers a WheeledHeap block with no section or stack children. The block itself is expected
      // as the first entity, carrying its own Cartesian point 11.11, 22.22, 0.0.
      private void assertHeapBlockNoPointIntersect(IEcn4Context inContext) {
        // The block omits pointIntersects while the model sets it to true. This is the only
        // difference from the response in assertHeapBlockCartesianPoint.
        String response = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><bins radiusCm='1000'>" +
            "    <model orientationDeg='0.0' longDeg='-122.27216' latDeg='37.80199' pointIntersects='true' " +
            "          polygon='POLYGON ((0 0, 40000 0, 40000 3320000, 0 3320000, 0 0))' binType='Model' name='AGW' gkey='2264015'>" +
            "        <block polygon='POLYGON ((0 320000, 40000 320000, 40000 360000, 0 360000, 0 320000))' binType='Block' name='AF' " +
            "              altName='AF' gkey='2264083' blockType='WheeledHeap'  cartesianX='11.11' cartesianY='22.22' cartesianZ='0.0'>" +
            "        </block>" +
            "    </model>" +
            "    <anchorPoint longDeg='-122.27197948342967' latDeg='37.83200256775844'/>" +
            "</bins>";
        GeodeticMessenger messenger = new GeodeticMessenger("Admin", inContext);
        Bins binTree = (Bins) RestApi.processResponse(
            "com.talbero.ecn4.rest.beans",
            response,
            inContext);
        List<IGeodeticEntity> geodeticEntities = messenger.extractBinNames(binTree);
        // Without children, index 0 can only be the block-level entity.
        IGeodeticEntity geodeticEntity =  geodeticEntities.get(0);
        Point3D geoPoint = geodeticEntity.getCartesianPoint();
        assertNotNull(geoPoint);
        assertEquals(Double.valueOf(11.11), Double.valueOf(geoPoint.getX()));
        assertEquals(Double.valueOf(22.22), Double.valueOf(geoPoint.getY()));
        assertEquals(Double.valueOf(0.00), Double.valueOf(geoPoint.getZ()));
        // With the attribute absent on the block, the flag is expected to be false, so it is not
        // inherited from the model.
        assertFalse(geodeticEntity.getPointIntersects());
      }

      // Uses the same heap block as assertHeapBlockNoPointIntersect but with
      // pointIntersects='true'. Together the two helpers pin the flag to the block's own
      // attribute.
      private void assertHeapBlockCartesianPoint(IEcn4Context inContext) {
        String response = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><bins radiusCm='1000'>" +
            "    <model orientationDeg='0.0' longDeg='-122.27216' latDeg='37.80199' pointIntersects='true' " +
            "          polygon='POLYGON ((0 0, 40000 0, 40000 3320000, 0 3320000, 0 0))' binType='Model' name='AGW' gkey='2264015'>" +
            "        <block pointIntersects='true' polygon='POLYGON ((0 320000, 40000 320000, 40000 360000, 0 360000, 0 320000))' binType='Block' name='AF' " +
            "              altName='AF' gkey='2264083' blockType='WheeledHeap'  cartesianX='11.11' cartesianY='22.22' cartesianZ='0.0'>" +
            "        </block>" +
            "    </model>" +
            "    <anchorPoint longDeg='-122.27197948342967' latDeg='37.83200256775844'/>" +
            "</bins>";
        GeodeticMessenger messenger = new GeodeticMessenger("Admin", inContext);
        Bins binTree = (Bins) RestApi.processResponse(
            "com.talbero.ecn4.rest.beans",
            response,
            inContext);
        List<IGeodeticEntity> geodeticEntities = messenger.extractBinNames(binTree);
        IGeodeticEntity geodeticEntity =  geodeticEntities.get(0);
        Point3D geoPoint = geodeticEntity.getCartesianPoint();
        assertNotNull(geoPoint);
        assertEquals(Double.valueOf(11.11), Double.valueOf(geoPoint.getX()));
        assertEquals(Double.valueOf(22.22), Double.valueOf(geoPoint.getY()));
        assertEquals(Double.valueOf(0.00), Double.valueOf(geoPoint.getZ()));
        // Expected true here and false in the previous helper, which isolates the attribute as the
        // only cause of the flag.
        assertTrue(geodeticEntity.getPointIntersects());
      }
    };
    template.initAndExecute();
  }

  // Seeds the context with rail car MYCAR1, RMG 720, and containers on MYCAR1 slots, then parses
  // four rail responses whose block is named MYCAR1.
  @Test
  public void testRailPDSRestAPI() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // All seeding happens before the first response is parsed, and every step goes through the
        // same context that the messengers later receive.
        createRailCar(context);
        prepareRMGs(context);
        prepareDataDischarge40Top20BottomeData(context);
        // The four response checks run in this order and each builds its own XML.
        assertRailRestResponseCentroid(context);
        assertRailRestResponseRailCarSlot1(context);
        assertRailRestResponseRailCarSlot2(context);
        assertRailRestResponseNoPointIntersect(context);
      }

      // Covers a rail stack with altName MYCAR1.AB1 and no name. Unlike the empty altName in
      // testRestApiNoName, a non-empty altName on its own is expected to yield an entity, reported
      // through the secondary key.
      private void assertRailRestResponseCentroid(IEcn4Context inContext) {
        // The response holds two anchorPoint elements, one geodetic and one Cartesian. None of the
        // assertions read either of them.
        String response = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?>" +
            "<bins radiusCm='50'>" +
            "    <model pointIntersects='true' polygon='POLYGON ((11305.881709478552 99055.44339986423, 11541.728003287753 33136.40428019268, 94795.46971793556 32782.63483947888, 94677.54657103095 99055.44339986423, 11305.881709478552 99055.44339986423))' binType='Model' name='RWG' " +
            "gkey='5543' orientationDeg='179.4596507187713' longDeg='101.0' latDeg='100.0'>" +
            "<block pointIntersects='true' cartesianY='22.1' cartesianX='11.1' name='MYCAR1' blockType='Rail'>" +
            " <section longDeg='101.1' latDeg='100.1' cartesianY='22.1' cartesianX='11.0' name='TESTRCAR.1'>" +
            "           <stack altName='MYCAR1.AB1' longDeg='101.0' latDeg='100.0' cartesianY='22.1' cartesianX='11.1' " +
            "          pointIntersects='true'/>" +
            "            </section>" +
            "</block>" +
            "     </model>" +
            "<anchorPoint longDeg='3.9810525741575393' latDeg='51.958818369763215'/>" +
            "    <anchorPoint cartesianY='22.1' cartesianX='11.1'/>" +
            "</bins>";
        GeodeticMessenger messenger = new GeodeticMessenger("Admin", inContext);
        Bins binTree = (Bins) RestApi.processResponse(
            "com.talbero.ecn4.rest.beans",
            response,
            inContext);
        List<IGeodeticEntity> geodeticEntities = messenger.extractBinNames(binTree);
        IGeodeticEntity geodeticEntity =  geodeticEntities.get(0);
        assertNotNull(geodeticEntity);
        // With no name attribute on the stack, the value can only come back through the secondary
        // key.
        String railPos = geodeticEntity.getEntitySecondaryKey();
        assertNotNull(railPos);
        assertEquals("MYCAR1.AB1", railPos);
        String railBlockType = geodeticEntity.getBlockType();
        assertNotNull(railBlockType);
        assertEquals("Rail", railBlockType);
        Point3D railCartesianPoint = geodeticEntity.getCartesianPoint();
        assertNotNull(railCartesianPoint);
        // The point 11.1, 22.1 matches the stack and also the block, while the section's X is
        // 11.0. Z has no attribute and is expected as 0.
        assertEquals(Double.valueOf(11.1), Double.valueOf(railCartesianPoint.getX()));
        assertEquals(Double.valueOf(22.1), Double.valueOf(railCartesianPoint.getY()));
        assertEquals(Double.valueOf(0), Double.valueOf(railCartesianPoint.getZ()));
        assertTrue(geodeticEntity.getPointIntersects());
      }

      // Covers two stacks with the same text MYCAR1.AB1, one as altName and one as name. The test
      // expects two entities, kept in document order, with no merging of the duplicate text.
      private void assertRailRestResponseRailCarSlot1(IEcn4Context inContext) {
        // The second stack's coordinates are all offset by 0.1 (11.2, 22.2, latitude 100.1,
        // longitude 101.1) so each entity can be matched to its element.
        String response = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?>" +
            "<bins radiusCm='50'>" +
            "    <model pointIntersects='true' polygon='POLYGON ((11305.881709478552 99055.44339986423, 11541.728003287753 33136.40428019268, 94795.46971793556 32782.63483947888, 94677.54657103095 99055.44339986423, 11305.881709478552 99055.44339986423))'" +
            " binType='Model' name='RWG' gkey='5543' orientationDeg='179.4596507187713' longDeg='101.0' latDeg='100.0'>" +
            "<block pointIntersects='true' cartesianY='22.1' cartesianX='11.1' name='MYCAR1' blockType='Rail'>" +
            " <section longDeg='101.1' latDeg='100.1' cartesianY='22.1' cartesianX='11.0' name='TESTRCAR.1'>" +
            "           <stack altName='MYCAR1.AB1' longDeg='101.0' latDeg='100.0' cartesianY='22.1' cartesianX='11.1' " +
            "          pointIntersects='true'/>" +
            "           <stack name='MYCAR1.AB1' longDeg='101.1' latDeg='100.1' cartesianY='22.2' cartesianX='11.2' " +
            "          pointIntersects='true'/>" +
            "            </section>" +
            "</block>" +
            "     </model>" +
            "<anchorPoint longDeg='3.9810525741575393' latDeg='51.958818369763215'/>" +
            "    <anchorPoint cartesianY='22.1' cartesianX='11.1'/>" +
            "</bins>";
        GeodeticMessenger messenger = new GeodeticMessenger("Admin", inContext);
        Bins binTree = (Bins) RestApi.processResponse(
            "com.talbero.ecn4.rest.beans",
            response,
            inContext);
        List<IGeodeticEntity> geodeticEntities = messenger.extractBinNames(binTree);
        // A size of 2 shows that both stacks yield entities; deduplicating on key text would drop
        // the count to 1.
        assertEquals(2, geodeticEntities.size());
        IGeodeticEntity geodeticEntity = geodeticEntities.get(0);
        assertNotNull(geodeticEntity);
        // The first entity comes from the altName-only stack, so its key is read through
        // getEntitySecondaryKey.
        String railPos = geodeticEntity.getEntitySecondaryKey();
        assertNotNull(railPos);
        assertEquals("MYCAR1.AB1", railPos);
        String railBlockType = geodeticEntity.getBlockType();
        assertNotNull(railBlockType);
        assertEquals("Rail", railBlockType);
        Point3D railCartesianPoint = geodeticEntity.getCartesianPoint();
        assertNotNull(railCartesianPoint);
        assertEquals(Double.valueOf(11.1), Double.valueOf(railCartesianPoint.getX()));
        assertEquals(Double.valueOf(22.1), Double.valueOf(railCartesianPoint.getY()));
        assertEquals(Double.valueOf(0), Double.valueOf(railCartesianPoint.getZ()));
        assertTrue(geodeticEntity.getPointIntersects());
        // Each entity keeps its own stack's coordinates: 100.0 and 101.0 for the first, 100.1 and
        // 101.1 for the second. These are compared as strings.
        IGeodeticPosition geodeticPosition = geodeticEntity.getGeodeticPosition();
        assertNotNull(geodeticPosition);
        assertEquals("100.0", geodeticPosition.getLatitude());
        assertEquals("101.0", geodeticPosition.getLongitude());
        // The second stack sets name, so its value is read through getEntityKey rather than the
        // secondary key.
        IGeodeticEntity altGeodeticEntity = geodeticEntities.get(1);
        assertNotNull(altGeodeticEntity);
        String altRailPos = altGeodeticEntity.getEntityKey();
        assertNotNull(altRailPos);
        assertEquals("MYCAR1.AB1", altRailPos);
        String altRailBlockType = altGeodeticEntity.getBlockType();
        assertNotNull(altRailBlockType);
        assertEquals("Rail", altRailBlockType);
        Point3D altRailCartesianPoint = altGeodeticEntity.getCartesianPoint();
        assertNotNull(altRailCartesianPoint);
        assertEquals(Double.valueOf(11.2), Double.valueOf(altRailCartesianPoint.getX()));
        assertEquals(Double.valueOf(22.2), Double.valueOf(altRailCartesianPoint.getY()));
        assertEquals(Double.valueOf(0), Double.valueOf(altRailCartesianPoint.getZ()));
        assertTrue(altGeodeticEntity.getPointIntersects());
        IGeodeticPosition altGeodeticPosition = altGeodeticEntity.getGeodeticPosition();
        assertNotNull(altGeodeticPosition);
        assertEquals("100.1", altGeodeticPosition.getLatitude());
        assertEquals("101.1", altGeodeticPosition.getLongitude());
      }

      // Uses the same layout as assertRailRestResponseRailCarSlot1, but the named stack is
      // MYCAR1.AB2, the slot where container TEST0000003 was placed during setup.
      private void assertRailRestResponseRailCarSlot2(IEcn4Context inContext) {
        String response = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?>" +
            "<bins radiusCm='50'>" +
            "    <model pointIntersects='true' polygon='POLYGON ((11305.881709478552 99055.44339986423, 11541.728003287753 33136.40428019268, 94795.46971793556 32782.63483947888, 94677.54657103095 99055.44339986423, 11305.881709478552 99055.44339986423))'" +
            " binType='Model' name='RWG' gkey='5543' orientationDeg='179.4596507187713' longDeg='101.0' latDeg='100.0'>" +
            "<block pointIntersects='true' cartesianY='22.1' cartesianX='11.1' name='MYCAR1' blockType='Rail'>" +
            " <section longDeg='101.1' latDeg='100.1' cartesianY='22.1' cartesianX='11.0' name='TESTRCAR.1'>" +
            "           <stack altName='MYCAR1.AB1' longDeg='101.0' latDeg='100.0' cartesianY='22.1' cartesianX='11.1' " +
            "          pointIntersects='true'/>" +
            "           <stack name='MYCAR1.AB2' longDeg='101.1' latDeg='100.1' cartesianY='22.2' cartesianX='11.2' " +
            "          pointIntersects='true'/>" +
            "            </section>" +
            "</block>" +
            "     </model>" +
            "<anchorPoint longDeg='3.9810525741575393' latDeg='51.958818369763215'/>" +
            "    <anchorPoint cartesianY='22.1' cartesianX='11.1'/>" +
            "</bins>";
        GeodeticMessenger messenger = new GeodeticMessenger("Admin", inContext);
        Bins binTree = (Bins) RestApi.processResponse(
            "com.talbero.ecn4.rest.beans",
            response,
            inContext);
        List<IGeodeticEntity> geodeticEntities = messenger.extractBinNames(binTree);
        // Two distinct keys must still give two entities, the same count as the duplicate-key
        // case.
        assertEquals(2, geodeticEntities.size());
        IGeodeticEntity geodeticEntity = geodeticEntities.get(0);
        assertNotNull(geodeticEntity);
        String railPos = geodeticEntity.getEntitySecondaryKey();
        assertNotNull(railPos);
        assertEquals("MYCAR1.AB1", railPos);
        String railBlockType = geodeticEntity.getBlockType();
        assertNotNull(railBlockType);
        assertEquals("Rail", railBlockType);
        Point3D railCartesianPoint = geodeticEntity.getCartesianPoint();
        assertNotNull(railCartesianPoint);
        assertEquals(Double.valueOf(11.1), Double.valueOf(railCartesianPoint.getX()));
        assertEquals(Double.valueOf(22.1), Double.valueOf(railCartesianPoint.getY()));
        assertEquals(Double.valueOf(0), Double.valueOf(railCartesianPoint.getZ()));
        assertTrue(geodeticEntity.getPointIntersects());
        IGeodeticPosition geodeticPosition = geodeticEntity.getGeodeticPosition();
        assertNotNull(geodeticPosition);
        assertEquals("100.0", geodeticPosition.getLatitude());
        assertEquals("101.0", geodeticPosition.getLongitude());
        IGeodeticEntity altGeodeticEntity = geodeticEntities.get(1);
        assertNotNull(altGeodeticEntity);
        String altRailPos = altGeodeticEntity.getEntityKey();
        assertNotNull(altRailPos);
        // AB2 comes only from the second stack's name attribute. The first entity still reports
        // AB1 as its secondary key.
        assertEquals("MYCAR1.AB2", altRailPos);
        String altRailBlockType = altGeodeticEntity.getBlockType();
        assertNotNull(altRailBlockType);
        assertEquals("Rail", altRailBlockType);
        Point3D altRailCartesianPoint = altGeodeticEntity.getCartesianPoint();
        assertNotNull(altRailCartesianPoint);
        assertEquals(Double.valueOf(11.2), Double.valueOf(altRailCartesianPoint.getX()));
        assertEquals(Double.valueOf(22.2), Double.valueOf(altRailCartesianPoint.getY()));
        assertEquals(Double.valueOf(0),Double.valueOf(altRailCartesianPoint.getZ()));
        assertTrue(altGeodeticEntity.getPointIntersects());
        IGeodeticPosition altGeodeticPosition = altGeodeticEntity.getGeodeticPosition();
        assertNotNull(altGeodeticPosition);
        assertEquals("100.1", altGeodeticPosition.getLatitude());
        assertEquals("101.1", altGeodeticPosition.getLongitude());
      }

      // Covers a named stack without pointIntersects under a block and model that both set it. The
      // entity is still expected to exist, but with the flag false.
      private void assertRailRestResponseNoPointIntersect(IEcn4Context inContext) {
        // There is only one anchorPoint here, and the stack element carries no pointIntersects
        // attribute.
        String response = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?>" +
            "<bins radiusCm='50'>" +
            "    <model pointIntersects='true' polygon='POLYGON ((11305.881709478552 99055.44339986423, 11541.728003287753 33136.40428019268, 94795.46971793556 32782.63483947888, 94677.54657103095 99055.44339986423, 11305.881709478552 99055.44339986423))'" +
            " binType='Model' name='RWG' gkey='5543' orientationDeg='179.4596507187713' longDeg='101.0' latDeg='100.0'>" +
            "<block pointIntersects='true' cartesianY='22.1' cartesianX='11.1' name='MYCAR1' blockType='Rail'>" +
            " <section longDeg='101.1' latDeg='100.1' cartesianY='22.1' cartesianX='11.0' name='TESTRCAR.1'>" +
            "           <stack name='MYCAR1.AB1' longDeg='101.0' latDeg='100.0' cartesianY='22.1' cartesianX='11.1'/>" +
            "            </section>" +
            "</block>" +
            "     </model>" +
            "<anchorPoint longDeg='3.9810525741575393' latDeg='51.958818369763215'/>" +
            "</bins>";
        GeodeticMessenger messenger = new GeodeticMessenger("Admin", inContext);
        Bins binTree = (Bins) RestApi.processResponse(
            "com.talbero.ecn4.rest.beans",
            response,
            inContext);
        List<IGeodeticEntity> geodeticEntities = messenger.extractBinNames(binTree);
        IGeodeticEntity geodeticEntity = geodeticEntities.get(0);
        assertNotNull(geodeticEntity);
        // With name set and no altName, the key is read through getEntityKey.
        String railPos = geodeticEntity.getEntityKey();
        assertNotNull(railPos);
        assertEquals("MYCAR1.AB1", railPos);
        String railBlockType = geodeticEntity.getBlockType();
        assertNotNull(railBlockType);
        assertEquals("Rail", railBlockType);
        Point3D railCartesianPoint = geodeticEntity.getCartesianPoint();
        assertNotNull(railCartesianPoint);
        assertEquals(Double.valueOf(11.1), Double.valueOf(railCartesianPoint.getX()));
        assertEquals(Double.valueOf(22.1), Double.valueOf(railCartesianPoint.getY()));
        assertEquals(Double.valueOf(0), Double.valueOf(railCartesianPoint.getZ()));
        // False despite pointIntersects='true' on both the block and the model, which confirms for
        // rail stacks what the heap block checks showed for blocks.
        assertFalse(geodeticEntity.getPointIntersects());
      }

      // Builds car MYCAR1 from a metafield map, turns it into a domain object, and adds it to the
      // mapper inside a write action.
      private void createRailCar(IEcn4Context inContext) {
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
        Map<MetafieldId, Object> values = new HashMap<>();
        // Uses negative gkey and pkey values of -5001, with ENTITY_NAME and CAR_ID set to MYCAR1.
        // The car ID matches the block name in the rail responses and the prefix of the MYCAR1
        // slot names used during setup.
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        // The train, slot, track and direction values fill the rest of the car record, and no
        // assertion here reads them back.
        values.put(CarBizMetafield.OUT_TRAIN, "MYTRAIN2");
        values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
        values.put(CarBizMetafield.CAR_ID, "MYCAR1");
        values.put(CarBizMetafield.SLOT, "2");
        values.put(CarBizMetafield.TRACK, "4");
        values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
        // createXpsObject builds the raw cache record from the map, and the domain object is then
        // created from that record.
        final XpsObject xpsCar = carFactory.createXpsObject(values);
        // A fresh TaskQueue is handed to createDomainObject, and process runs whatever was queued
        // there before the car is added to the mapper.
        ITaskQueue taskQueue = new TaskQueue(inContext);
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();
        // The mapper add runs inside an AbstractWriteAction with Updater.CACHE, which is the only
        // place in this class where a write action is used.
        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult){
            carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
          }
        };
        // throwExceptionIfExists surfaces any failure recorded by the action, so the test stops
        // here rather than at a later, unrelated assertion.
        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();
        assertNotNull(xpsCar);
      }

      // Makes CHE 720 an RMG that requires a handler and clears its _powRef and _pow. It then logs
      // the CHE in as available and idle and resets LAST_POSITION on its EC state.
      private void prepareRMGs(IEcn4Context inContext) throws Exception {
        // Only one id is listed. The loop lets more CHEs receive the same setup by adding ids to
        // the array.
        String[] eqids = {"720"};
        for(String eqid : eqids){
          // The CHE must already exist in the context, and the assertion stops the test if it does
          // not.
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(liftChe);
          // Ecn4Util.setValue writes fields by their string names, so these names must match the
          // field names in Che. Enum values are stored as long ordinals boxed through the Object
          // cast, so reordering the constants in CheKind or CheOperatingMode changes the stored
          // values.
          Ecn4Util.setValue(liftChe, "_cheKind", (Object)(long)CheKind.RMG.ordinal());
          Ecn4Util.setValue(liftChe, "_cheOperatingMode", (Object)(long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
          // _powRef is set to null and _pow to 0L.
          Ecn4Util.setValue(liftChe, "_powRef", (Object)null);
          Ecn4Util.setValue(liftChe, "_pow", 0L);
          // The login uses the CHE's short name, not the key string from the array.
          loginAvailableRMG(liftChe.getShortName(), inContext);
        }
        // Re-fetches the CHE through CHE_720_NK to reach its CheECState after the field writes and
        // logins.
        Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(rmg);
        CheECState ecState = rmg.getCheECState();
        // LAST_POSITION is overwritten with an empty string in a single-entry update.
        DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, ""), inContext);
      }

      // Places three test containers on MYCAR1 rail slots (AB2, AT1 and AB1). It also prepares two
      // work instructions at 330A04.A and 330A06.A with location type R and move kind RDSC.
      private void prepareDataDischarge40Top20BottomeData(IEcn4Context inContext) {

        // Shared parameter ECPRM1 for RL_LOAD is set to the string 1 before any yard or container
        // change.
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

        // Block AF gets type 8 and block AG type 3. AF is then tied to AG as its transfer-zone
        // block.
        WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
        WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);


        setTransferZoneAssociation("AF", "AG", inContext);

        // LOC_TYPE is stored as the Character 'R' and LOC_SLOT as a String. This map is used only
        // for container 3.
        final Map<MetafieldId, Object> map = new HashMap<>();
        map.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
        map.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.AB2");

        // Work instruction 3 has its container gkey and pkey set to 0 in two separate updates
        // before container 3 is moved.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);

        Container cntr3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3,inContext);
        assertNotNull(cntr3);
        // updateContainerPosition is keyed by the natural key, yet the cntr3 instance fetched
        // before the update is expected to report the new slot afterwards.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3,map, inContext);
        ContainerPosition cntrPos = cntr3.getPosition();
        assertNotNull(cntrPos);
        String locSlot3 = cntrPos.getLocSlot();
        // Confirms that the slot landed exactly as MYCAR1.AB2, the slot named by the second stack
        // in assertRailRestResponseRailCarSlot2.
        assertEquals("MYCAR1.AB2",locSlot3);


        final Map<MetafieldId, Object> map1 = new HashMap<>();
        map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
        map1.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.AT1");


        // Container TEST0000001 goes to MYCAR1.AT1, a slot that none of the rail responses in this
        // test names.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1,inContext);
        assertNotNull(container);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1,map1, inContext);
        ContainerPosition cntrPos1 = container.getPosition();
        assertNotNull(cntrPos1);
        String cntrSlot1 = cntrPos1.getLocSlot();
        assertEquals("MYCAR1.AT1", cntrSlot1);

        // prepareSingleWorkInstruction sets up work instruction 1 with slot 330A04.A, and the
        // instruction is then re-read by key for the updates.
        WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(wi);

        // Location type and move kind are changed in two separate updates. The move kind is stored
        // as the enum name string RDSC, not as an ordinal.
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext );
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

        // The slot is expected to stay 330A04.A after both updates, so neither update may touch
        // it.
        String locSlot1 = wi.getLocSlot();
        assertEquals("330A04.A", locSlot1);

        // The third map places container TEST0000002 on MYCAR1.AB1, the slot named in every rail
        // response of this test.
        final Map<MetafieldId, Object> map2 = new HashMap<>();
        map2.put(ContainerPositionBizMetafield .LOC_TYPE,  'R');
        map2.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.AB1");


        Container cntr2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2,inContext);
        assertNotNull(cntr2);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, map2, inContext);

        // Work instruction 2 goes through the same steps as work instruction 1, with slot
        // 330A06.A.
        WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "330A06.A", inContext);
        WorkInstruction wi_2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        assertNotNull(wi_2);

        DomainModelTestUtil.update(wi_2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
        DomainModelTestUtil.update(wi_2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

        String locSlot2 = wi_2.getLocSlot();
        assertEquals("330A06.A", locSlot2);
      }
    };
    // Starts the template; all seeding and the four response checks run in one pass.
    template.initAndExecute();
  }

  // Sends three XML RDT messages for one CHE, in this order: the login from loginEquipment, a
  // FORM_UNAVAILABLE message with AVAL='A', and a FORM_IDLE message with an empty job list.
  private void loginAvailableRMG(String inCheId, IEcn4Context inContext) {
    loginEquipment(inCheId,inContext);

    // @Language marks the string as XML for IDE checking only and has no effect at run time.
    @Language("xml")
    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
        "  <che CHID='" + inCheId + "'>" +
        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    // sendRequest returns the reply as a JDOM Document. The test checks only that a reply came
    // back, not its content.
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);

    // The same variable is reused for the second message. Its MSID is the same as in the first
    // message.
    inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='" + inCheId + "'>" +
        "    <joblist />" +
        "  </che>" +
        "</message>";
    outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  // Sends a FORM_LOGIN message with AVAL='L' for the given CHE and checks only that a reply
  // Document is returned.
  private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
    @Language("xml")
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
        "  <che CHID='" + inEqid + "'>" +
        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    Document outputMessage = sendRequest(inputMsg,inContext);
    assertNotNull(outputMessage);
  }

  // Adds an association pairing a stack block with its transfer-zone block to the yard model's
  // association manager. The argument order matters: AF is passed as the stack block and AG as the
  // TZ block.
  private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
    IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
    // This is a Java assert, checked only when the JVM runs with assertions enabled. Otherwise a
    // null yard model shows up at getTZAssociationManager as a NullPointerException.
    assert yardModel != null;
    IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
    XpsTransferZoneAssociation xpsTransferZoneAssociation =
            new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
    tzAssocManager.addRecord(xpsTransferZoneAssociation);
  }

  // Natural keys of the three test containers that the rail setup moves onto MYCAR1 slots.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  // Key holders for the work instructions used in setup. Numbers 1 and 2 are prepared as rail
  // discharges, while number 3 only has its container keys set to 0.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
}
